/*
 * Stand-in backend: comments, collections, activities and the personal page's widgets.
 */
package cn.talvevan.ptime.stubserver;

public class Comments {

    static void register() {
    }
}
