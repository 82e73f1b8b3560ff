/*
 * Stand-in for the Firebase Realtime Database client, working on an in-memory JSON tree: marks a
 * model class whose data may hold keys it has no property for. The mapper skips such keys always.
 */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Extra keys in the data are ignored when mapping to the annotated class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
