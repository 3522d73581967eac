/*
 * Provider that builds an object from a wrapped provider, choosing the kind by an int state set at
 * construction. The constructor, and so create, set state 3, so get reads a Context from the
 * source and returns a new ContextClient on each call. The other branches cast the source to
 * SharedComponent or ContextProvider instead.
 */
package providers;

import android.content.Context;

import java.util.Objects;
import javax.inject.Provider;

import support.ContextClient;

public final class ProviderFactory implements Provider<Object> {
    private final int state;
    private final Provider provider;

    public ProviderFactory(Provider<Context> source, short[] marker) {
        this.state = 3;
        this.provider = source;
    }

    @Override
    public final Object get() {
        switch (this.state) {
            case 0:
                SharedComponent component = (SharedComponent) this.provider.get();
                Objects.requireNonNull(component);
                return component;
            case 1:
                Context context = ((ContextProvider) this.provider).get();
                return new ContextComponent(context);
            case 2:
                Context context2 = ((ContextProvider) this.provider).get();
                return new ContextHolder(context2);
            default:
                Context context3 = (Context) this.provider.get();
                return new ContextClient(context3);
        }
    }

    public static ProviderFactory create(Provider<Context> source) {
        return new ProviderFactory(source, null);
    }
}
