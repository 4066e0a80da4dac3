/*
 * Login reply: besides the shared ret and msg, the data block carries the session token and the
 * user's role number.
 */
package com.prilatec.tcb.bean;

public class LoginBean extends CommResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private String token;
        /**
         * Role is kept as the raw integer from the reply; this class gives its values no meaning.
         */
        private int role;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public int getRole() {
            return role;
        }

        public void setRole(int role) {
            this.role = role;
        }
    }
}
