/*
 * Stand-in for androidx.work's Configuration (an AAR): the settings WorkManager.initialize takes;
 * the minimum logging level is kept.
 */
package androidx.work;

public final class Configuration {
    final int minimumLoggingLevel;

    private Configuration(Builder builder) {
        minimumLoggingLevel = builder.minimumLoggingLevel;
    }

    public static final class Builder {
        private int minimumLoggingLevel = android.util.Log.INFO;

        public Builder setMinimumLoggingLevel(int loggingLevel) {
            minimumLoggingLevel = loggingLevel;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
