/*
 * Declares an empty final class with no fields or methods.
 */
package com.galrodor.resortnavigator.model;

public final class Action$$ExternalSyntheticBackport0 {}
