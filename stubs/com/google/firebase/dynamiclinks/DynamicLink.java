// Stand-in for com.google.firebase.dynamiclinks.DynamicLink (firebase-dynamic-links is not served and
// there is no link service here): the builder makes the long link locally from what it was given,
// "<domainUriPrefix>/?link=<link>&apn=<package>&amv=<min version>&ibi=<bundle id>&isi=<App Store id>".
// In Java so that Kotlin can also set link and domainUriPrefix as properties.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public final class DynamicLink {
    private final Uri uri;

    private DynamicLink(Uri uri) { this.uri = uri; }

    public Uri getUri() { return uri; }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;

        Builder() { }

        public Uri getLink() { return link; }

        public Builder setLink(Uri link) { this.link = link; return this; }

        public String getDomainUriPrefix() { return domainUriPrefix; }

        public Builder setDomainUriPrefix(String domainUriPrefix) { this.domainUriPrefix = domainUriPrefix; return this; }

        public Builder setAndroidParameters(AndroidParameters parameters) { androidParameters = parameters; return this; }

        public Builder setIosParameters(IosParameters parameters) { iosParameters = parameters; return this; }

        public DynamicLink buildDynamicLink() {
            Uri.Builder uri = Uri.parse(domainUriPrefix + "/").buildUpon();
            if (link != null) uri.appendQueryParameter("link", link.toString());
            if (androidParameters != null) {
                uri.appendQueryParameter("apn", androidParameters.packageName);
                if (androidParameters.minimumVersion != 0) {
                    uri.appendQueryParameter("amv", String.valueOf(androidParameters.minimumVersion));
                }
            }
            if (iosParameters != null) {
                uri.appendQueryParameter("ibi", iosParameters.bundleId);
                if (iosParameters.appStoreId != null) uri.appendQueryParameter("isi", iosParameters.appStoreId);
            }
            return new DynamicLink(uri.build());
        }
    }

    public static final class AndroidParameters {
        final String packageName;
        final int minimumVersion;

        private AndroidParameters(String packageName, int minimumVersion) {
            this.packageName = packageName;
            this.minimumVersion = minimumVersion;
        }

        public static final class Builder {
            private final String packageName;
            private int minimumVersion;

            public Builder(String packageName) { this.packageName = packageName; }

            public int getMinimumVersion() { return minimumVersion; }

            public Builder setMinimumVersion(int minimumVersion) { this.minimumVersion = minimumVersion; return this; }

            public AndroidParameters build() { return new AndroidParameters(packageName, minimumVersion); }
        }
    }

    public static final class IosParameters {
        final String bundleId;
        final String appStoreId;

        private IosParameters(String bundleId, String appStoreId) {
            this.bundleId = bundleId;
            this.appStoreId = appStoreId;
        }

        public static final class Builder {
            private final String bundleId;
            private String appStoreId;

            public Builder(String bundleId) { this.bundleId = bundleId; }

            public String getAppStoreId() { return appStoreId; }

            public Builder setAppStoreId(String appStoreId) { this.appStoreId = appStoreId; return this; }

            public IosParameters build() { return new IosParameters(bundleId, appStoreId); }
        }
    }
}
