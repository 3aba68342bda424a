/*
 * Declares no fields or methods; loginRecordDetail serializes LoginRecord lists instead.
 */
package com.gallatro.mis.server.response;

public class Search1012Response {

}
