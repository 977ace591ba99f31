// Stand-in for com.google.firebase.dynamiclinks.DynamicLink (firebase-dynamic-links is not served and
// there is no link service here): the builder makes the long link locally from what it was given,
// "<domainUriPrefix>/?link=<link>&apn=<package>&ibi=<bundle id>".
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

        public Builder setLink(Uri link) { this.link = link; return this; }

        public Builder setDomainUriPrefix(String domainUriPrefix) { this.domainUriPrefix = domainUriPrefix; return this; }

        public Builder setAndroidParameters(AndroidParameters parameters) { androidParameters = parameters; return this; }

        public Builder setIosParameters(IosParameters parameters) { iosParameters = parameters; return this; }

        public DynamicLink buildDynamicLink() {
            // Nothing here checks that a domain prefix was set, so an unset prefix gives a URI
            // starting with the text null, where Firebase's builder throws
            // IllegalArgumentException.
            Uri.Builder uri = Uri.parse(domainUriPrefix + "/").buildUpon();
            if (link != null) uri.appendQueryParameter("link", link.toString());
            if (androidParameters != null) uri.appendQueryParameter("apn", androidParameters.packageName);
            if (iosParameters != null) uri.appendQueryParameter("ibi", iosParameters.bundleId);
            return new DynamicLink(uri.build());
        }
    }

    public static final class AndroidParameters {
        final String packageName;

        private AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static final class Builder {
            private final String packageName;

            public Builder(String packageName) { this.packageName = packageName; }

            public AndroidParameters build() { return new AndroidParameters(packageName); }
        }
    }

    public static final class IosParameters {
        final String bundleId;

        private IosParameters(String bundleId) {
            this.bundleId = bundleId;
        }

        public static final class Builder {
            private final String bundleId;

            public Builder(String bundleId) { this.bundleId = bundleId; }

            public IosParameters build() { return new IosParameters(bundleId); }
        }
    }
}
