/*
 * Searches advertisement data for a byte pattern with the same length-prefixed walk as
 * ManufacturerFilter, but here the mask range selects the bytes that are compared. matches
 * compares patterns exactly and ignores the mask.
 */
package app.bluetooth;

import java.util.Arrays;

class ServiceDataFilter implements UuidFilter {
    private final byte[] pattern;
    private final byte maskOffset;
    private final byte maskLength;

    ServiceDataFilter(byte[] pattern, byte offset, byte length) {
        this.pattern = pattern;
        this.maskOffset = offset;
        this.maskLength = length;
    }

    @Override
    public boolean matches(UuidFilter other) {
        // Null patterns match only each other; otherwise the lengths and every byte must agree.
        if (pattern == null && other.getPattern() != null) {
            return false;
        } else if (other.getPattern() == null && pattern != null) {
            return false;
        } else if (other.getPattern() == null && pattern == null) {
            return true;
        } else if (pattern == null) {
            return false;
        } else if (other.getPattern().length != pattern.length) {
            return false;
        } else {
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i] != other.getPattern()[i]) {
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public boolean containsPattern(byte[] scanData) {
        boolean isSame = false;

        // The loop's i++ does the job of ++i in the while-loop walk, so the same positions are
        // visited: pattern[0] is checked at the byte after each length jump, and the candidate
        // starts at that byte.
        for (int i = 0; i < scanData.length; i++) {
            if (!isSame) {
                isSame = false;
                i += scanData[i] & 0xFF;
                if (i + 1 < scanData.length) {
                    if (scanData[i + 1] == this.pattern[0]) {
                        isSame = true;
                    }
                }
            } else {
                if (scanData.length < this.pattern[0] + i + 1) {
                    return false;
                }

                byte[] candidate = Arrays.copyOfRange(scanData, i, this.pattern.length + i);
                boolean contains = true;
                // With maskLength 0 nothing is compared, so any candidate reached counts as a
                // match; offset 1 and length 2 compare only pattern bytes 1 and 2.
                for (int u = 0; u < candidate.length; u++) {
                    // only the bytes inside the mask range are compared
                    if (u >= maskOffset && u < maskOffset + maskLength && candidate[u] != this.pattern[u]) {
                        contains = false;
                        break;
                    }
                }
                if (contains) {
                    return true;
                }

                i += scanData[i] & 0xFF;
            }
        }

        return false;
    }

    @Override
    public byte[] getPattern() {
        return this.pattern;
    }
}
