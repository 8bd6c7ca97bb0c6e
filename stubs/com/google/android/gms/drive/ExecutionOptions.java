// Stand-in for Drive's ExecutionOptions (part of the Drive stand-in, see DriveStore): whether an
// action sends a completion event, and the tracking tag it carries.
package com.google.android.gms.drive;

public class ExecutionOptions {
    final boolean notifyOnCompletion;
    final String trackingTag;

    private ExecutionOptions(boolean notifyOnCompletion, String trackingTag) {
        this.notifyOnCompletion = notifyOnCompletion;
        this.trackingTag = trackingTag;
    }

    public static class Builder {
        private boolean notifyOnCompletion;
        private String trackingTag;

        public Builder setNotifyOnCompletion(boolean notify) {
            notifyOnCompletion = notify;
            return this;
        }

        public Builder setTrackingTag(String trackingTag) {
            this.trackingTag = trackingTag;
            return this;
        }

        public ExecutionOptions build() {
            return new ExecutionOptions(notifyOnCompletion, trackingTag);
        }
    }
}
