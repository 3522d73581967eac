/*
 * Supplies a HeartBeatController as a Firebase component that depends on a Context and a set of
 * HeartBeatConsumer instances. The component factory passes both to the private constructor, which
 * wraps storage lookup in a Lazy so HeartBeatInfoStorage.getInstance runs only when the provider
 * is first read. getHeartBeatResult asks that storage whether an SDK heartbeat for the given tag
 * and a global heartbeat are due at the current time, and folds the two answers into one of four
 * result codes.
 */
package heartbeat;

import android.content.Context;

import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;

public class HeartBeatInfoImpl implements HeartBeatController {
    /**
     * Gives each thread it creates the fixed name "heartbeat-information-executor".
     */
    private static final ThreadFactory threadFactory = HeartBeatInfoImpl::createThread;
    private Provider<HeartBeatInfoStorage> storageProvider;

    private HeartBeatInfoImpl(final Context context, Set<HeartBeatConsumer> heartBeatInfos) {
        // The pool has zero core threads, at most one worker, an unbounded queue and a 30 second
        // keep-alive, so tasks run one at a time and the worker can exit after 30 idle seconds.
        this(
                new Lazy<>(() -> createStorage(context)),
                heartBeatInfos,
                new ThreadPoolExecutor(
                        0,
                        1,
                        30L,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(),
                        threadFactory));
    }

    /** Returns the {@link HeartBeatController} component backed by {@link HeartBeatInfoImpl} */
    public static Component<HeartBeatController> getComponent() {
        // Context is a required dependency; the consumer set comes from Dependency.setOf, so it
        // can be empty.
        return Component.builder(HeartBeatController.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.setOf(HeartBeatConsumer.class))
                .factory(container -> createInstance(container))
                .build();
    }

    private static HeartBeatController createInstance(ComponentContainer container) {
        return new HeartBeatInfoImpl(
                container.get(Context.class), container.setOf(HeartBeatConsumer.class));
    }

    private static HeartBeatInfoStorage createStorage(Context context) {
        return HeartBeatInfoStorage.getInstance(context);
    }

    private static Thread createThread(Runnable runnable) {
        return new Thread(runnable, "heartbeat-information-executor");
    }

    @Override
    public HeartBeatResult getHeartBeatResult(String heartBeatTag) {
        long currentMillis = System.currentTimeMillis();
        // Both checks use the same currentMillis so the SDK and global decisions refer to one
        // instant; each call reads the storage through storageProvider.get().
        boolean shouldSendSdkHeartBeat = storageProvider.get().shouldSendSdkHeartBeat(heartBeatTag, currentMillis);
        boolean shouldSendGlobalHeartBeat = storageProvider.get().shouldSendGlobalHeartBeat(currentMillis);

        // The codes add up: SDK is 1, GLOBAL is 2, COMBINED is 3. Example: sdk true and global
        // false gives SDK; both false gives NONE; both true gives COMBINED.
        return shouldSendSdkHeartBeat && shouldSendGlobalHeartBeat
                ? HeartBeatResult.COMBINED
                : shouldSendGlobalHeartBeat ? HeartBeatResult.GLOBAL : shouldSendSdkHeartBeat ? HeartBeatResult.SDK : HeartBeatResult.NONE;
    }

    /**
     * Package-visible constructor that takes any Provider of HeartBeatInfoStorage, so a caller in
     * this package can supply its own storage instead of the Lazy one.
     */
    HeartBeatInfoImpl(
            Provider<HeartBeatInfoStorage> storageProvider,
                      Set<HeartBeatConsumer> set, Executor executor) {
        this.storageProvider = storageProvider;
    }

}
