/*
 * An empty class with no members; LogPoster receives one in its constructor.
 */
package com.apptimize.core;

public final class PosterConfig {

}
