/*
 * Package-private holder for one mutable long timestamp, starting at 0.
 */
package com.bravizo.reader.model;

class SyncTimestamp
{
    public long timestamp = 0;
}
