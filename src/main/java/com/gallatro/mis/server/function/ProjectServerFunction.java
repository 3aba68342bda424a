/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.gallatro.mis.server.function;

public class ProjectServerFunction {

}
