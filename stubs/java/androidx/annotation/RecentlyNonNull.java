// Stand-in for androidx.annotation.RecentlyNonNull: a nullness marker that Android's API stubs
// carry and that no served androidx artifact holds. It only marks; nothing reads it at run time.
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RecentlyNonNull {
}
