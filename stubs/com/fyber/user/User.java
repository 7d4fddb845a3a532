// Stand-in for the Fyber SDK: the user data sent with offer wall requests (kept, read by nothing here).
package com.fyber.user;

import java.util.Date;

public class User {
    static Date birthdate;

    public static void setBirthdate(Date date) {
        birthdate = date;
    }
}
