// Stands in for ActiveAndroid (com.activeandroid, the SQLite ORM, not served by any registry): starts a query over a Model's table.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
