package com.drabevo.vsuite.android.core.model.domain;

/**
 * The claims of the login token that the app reads: the subject (the user's msisdn) and the
 * user's participant id.
 */
public class Jwt {

    private String sub;
    private User user;

    public String getSub() {
        return sub;
    }

    public User getUser() {
        return user;
    }

    public static class User {
        private String participantId;

        public String getParticipantId() {
            return participantId;
        }
    }
}
