/*
 * A plain stand-in for Firebase's instance-id library (Google's push service, which these
 * machines lack). Only the member that the app calls is here.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
