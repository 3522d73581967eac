package providers;

import android.content.Context;

import di.InstanceProvider;

/**
 * ProviderFactory casts its source to this type in its context-building branches.
 */
public final class ContextProvider implements InstanceProvider<Context> {
    @Override
    public final Context get() {
        throw null;
    }
}
