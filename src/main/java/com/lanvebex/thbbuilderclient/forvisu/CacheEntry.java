/*
 * Holds cached values together with the time they were stored. Age is measured against
 * CACHE_EXPIRATION_MS, which is 3600000 ms, or one hour.
 */
package com.lanvebex.thbbuilderclient.forvisu;

    public abstract class CacheEntry
    {
        public final long lastUpdate;
        public static final long CACHE_EXPIRATION_MS = 3600000;

        /**
         * Because the constructor is private, only the nested String and Boolean classes can
         * extend it; their names hide java.lang, hence the fully qualified field types.
         */
        private CacheEntry(long lastUpdate) {
            this.lastUpdate = lastUpdate;
        }

        public static class String extends CacheEntry
        {
            public final java.lang.String value;

            protected String(final java.lang.String value, long lastUpdate) {
                super(lastUpdate);
                this.value = value;
            }
        }

        public static class Boolean extends CacheEntry
        {
            public final java.lang.Boolean value;

            protected Boolean(final java.lang.Boolean value, long lastUpdate) {
                super(lastUpdate);
                this.value = value;
            }
        }
    }
