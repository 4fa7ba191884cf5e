package com.privazo.app;

/**
 * Wrapper class that exposes the Manifest attributes using 
 * the same field names from the project AndroidManifest.xml file.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Must match, character for character, the permission name declared in the project
         * manifest.
         */
        public static final String C2D_MESSAGE="com.privazo.app.appgree.permission.C2D_MESSAGE";
    }
}
