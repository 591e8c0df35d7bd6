/*
 * A plain stand-in for Firebase's instance-id library (Google's push service, which these
 * machines lack). getInstanceId hands back a finished Task from the real play-services-tasks
 * library; its token is one random id made once for the process. Only the members that the app
 * calls are here.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String TOKEN = "stand-in-" + UUID.randomUUID();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        InstanceIdResult result = new InstanceIdResult() {
            @Override
            public String getToken() {
                return TOKEN;
            }
        };
        return Tasks.forResult(result);
    }
}
