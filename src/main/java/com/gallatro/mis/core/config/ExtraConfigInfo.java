/*
 * Declares no fields or methods, so an instance carries no state.
 */
package com.gallatro.mis.core.config;

public class ExtraConfigInfo {
}
