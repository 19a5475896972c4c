/*
 * Stand-in backend: school binding.
 */
package cn.talvevan.ptime.stubserver;

public class Schools {

    static void register() {
    }
}
