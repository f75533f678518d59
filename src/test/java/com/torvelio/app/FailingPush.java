/*
 * Robolectric shadow of FirebaseMessaging for tests that list it in their shadows: each token
 * request fails with an IOException.
 */
package com.torvelio.app;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/** A phone whose push service has no token to give. */
@Implements(FirebaseMessaging.class)
public class FailingPush {

    /**
     * The returned Task has already failed.
     */
    @Implementation
    public Task<String> getToken() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
