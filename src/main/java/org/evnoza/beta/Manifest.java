/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package org.evnoza.beta;

public final class Manifest {
	public static final class permission {
        public final static java.lang.String C2D_MESSAGE="org.evnoza.beta.permission.C2D_MESSAGE";
	}
}
