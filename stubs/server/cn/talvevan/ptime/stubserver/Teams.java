/*
 * Stand-in backend: teams, their members, invite codes, board and account.
 */
package cn.talvevan.ptime.stubserver;

public class Teams {

    static void register() {
    }
}
