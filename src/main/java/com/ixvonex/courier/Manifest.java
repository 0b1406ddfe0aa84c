package com.ixvonex.courier;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Generated constant for a custom permission declared in the manifest. It is rebuilt on
         * each build.
         */
        public static final String GetuiService="getui.permission.GetuiService";
    }
}
