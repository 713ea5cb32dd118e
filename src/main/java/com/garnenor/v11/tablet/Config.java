/*
 * Holds the running ChapService, set in its onCreate.
 */
package com.garnenor.v11.tablet;

public final class Config {

    public static ChapService context = null;

}
