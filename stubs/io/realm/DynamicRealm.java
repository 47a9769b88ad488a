/*
 * Has no schema, unlike Realm's.
 */
package io.realm;

/**
 * Stand-in for Realm's schema-less view of a Realm file (Realm is not served for the JVM). This
 * store keeps whole Java objects, so a migration gets no schema calls from it.
 */
public class DynamicRealm {
    DynamicRealm() {
    }
}
