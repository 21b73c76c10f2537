// Stand-in for Firebase Authentication (the sign-in service is not rebuilt; no
// Firebase package is served): the signed-in user.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String email;

    public FirebaseUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
