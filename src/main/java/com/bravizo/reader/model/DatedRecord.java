/*
 * Value object pairing a name with creation and expiry dates, compared by the millisecond times of
 * both dates.
 */
package com.bravizo.reader.model;

import java.util.Date;

public class DatedRecord {
    private String name;
    private Date createdAt;
    private Date expiresAt;

    @Override
    public String toString() {
        return "_0O0OOO0O0OOO0OOO [_O00O000000O0O0O0=" + name + ", _0OO000OO00O0OOO0=" + createdAt + ", _O0OOO000OO00O00O=" + expiresAt + "]";
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Takes milliseconds since the epoch, as the Date(long) constructor does.
     */
    public void setCreatedAt(long timestamp) {
        this.createdAt = new Date(timestamp);
    }

    public Date getExpiresAt() {
        return this.expiresAt;
    }

    public void setExpiresAt(Date expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setExpiresAt(long timestamp) {
        this.expiresAt = new Date(timestamp);
    }

    /**
     * Equal only when both records have non-null name, createdAt and expiresAt, with the same name
     * and the same millisecond times; a record with any null field equals nothing, not even
     * itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DatedRecord)) {
            return false;
        } else if (this.name != null && obj != null) {
            DatedRecord record = (DatedRecord)obj;
            if (this.name.equals(record.getName()) && this.createdAt != null && obj != null && record.getCreatedAt() != null && this.createdAt.getTime() == record.getCreatedAt().getTime() && this.expiresAt != null && obj != null && record.getExpiresAt() != null && this.expiresAt.getTime() == record.getExpiresAt().getTime()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Nulls count as 0, and each long time is folded into an int by xoring its two halves; for
        // example, created 4294967301 (2^32+5) gives 5 ^ 1 = 4.
        int result = this.name != null ? this.name.hashCode() : 0;
        long created = this.createdAt != null ? this.createdAt.getTime() : 0L;
        long expires = this.expiresAt != null ? this.expiresAt.getTime() : 0L;
        result = 31 * result + (int)(created ^ (created >>> 32));
        result = 31 * result + (int)(expires ^ (expires >>> 32));
        return result;
    }

}
