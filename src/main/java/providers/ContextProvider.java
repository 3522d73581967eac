/*
 * Context provider that ProviderFactory casts to in its state 1 and 2 branches.
 */
package providers;

import android.content.Context;

import javax.inject.Provider;

public final class ContextProvider implements Provider<Context> {
    @Override
    public final Context get() {
        throw null;
    }
}
