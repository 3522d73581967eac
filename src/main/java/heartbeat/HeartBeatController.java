package heartbeat;

public interface HeartBeatController {

    /** An enumeration to represent different types of HeartBeat codes */
    enum HeartBeatResult {
        /**
         * The codes act as bit flags: SDK 1 | GLOBAL 2 = COMBINED 3, and NONE is 0.
         */
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int code;

        HeartBeatResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    HeartBeatResult getHeartBeatResult(String heartbeatTag);
}
