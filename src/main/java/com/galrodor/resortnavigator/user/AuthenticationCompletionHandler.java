package com.galrodor.resortnavigator.user;

/**
 * Called once an email-link sign-in has copied the user's authorization flags to preferences, or
 * when that step could not complete.
 */
@FunctionalInterface
public interface AuthenticationCompletionHandler {
    void completeAuth();
}
