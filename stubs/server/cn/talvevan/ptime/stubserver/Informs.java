/*
 * Stand-in backend: notices (informs), their replies and statistics, and the notice sets.
 */
package cn.talvevan.ptime.stubserver;

public class Informs {

    static void register() {
    }
}
