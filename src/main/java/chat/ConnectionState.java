package chat;

public enum ConnectionState {
}
