/*
 * Plain holder for one user's name, phone, college and course; OTPLogin fills it from the database
 * record through the empty constructor and public fields.
 */
package com.tellelix.pms.CreateAccount;

public class LoginUsers {

    public String fullName;
    public String phoneNumber;
    public String college;
    public String course;


    public LoginUsers() {
    }

    public LoginUsers(String fullName, String phoneNumber, String college, String course) {

        this.fullName = fullName;
        this.phoneNumber = phoneNumber;
        this.college = college;
        this.course = course;

    }

}
