/*
 * Plain record that SignUp writes under each course; the empty constructor and public fields let
 * Firebase map it to and from database nodes.
 */
package com.tellelix.pms.CreateAccount;

public class Users {

    public String name, phoneNumber, plan, planJoin, planExpiry;

    public Users(){}

    public Users(String name, String phoneNumber, String plan, String planJoin, String planExpiry) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.plan = plan;
        this.planJoin = planJoin;
        this.planExpiry = planExpiry;
    }
}
