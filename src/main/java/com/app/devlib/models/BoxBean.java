/*
 * Box record parsed by Gson; master and edgeNo are device numbers that appear in topics.
 */
package com.app.devlib.models;

public class BoxBean {
    public String master, edgeNo;
}
