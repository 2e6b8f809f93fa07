/*
 * Matches a byte pattern against raw advertisement data, optionally ignoring a range of pattern
 * positions. containsPattern walks the data as length-prefixed structures, while matches and
 * equals compare filter definitions rather than scan data.
 */
package app.bluetooth;

import java.util.Arrays;

class ManufacturerFilter implements UuidFilter {
    private final byte[] pattern;
    private final byte maskOffset;
    private final byte maskLength;

    public ManufacturerFilter(byte[] pattern) {
        this.pattern = pattern;
        // With offset 0 and length 0 no position is masked, so every pattern byte is compared.
        this.maskOffset = 0;
        this.maskLength = 0;
    }

    public ManufacturerFilter(byte[] pattern, byte offset, byte length) {
        this.pattern = pattern;
        this.maskOffset = offset;
        this.maskLength = length;
    }

    /**
     * Compares patterns only, byte for byte and requiring equal lengths, and ignores the mask; two
     * null patterns match.
     */
    @Override
    public boolean matches(UuidFilter other) {
        if (this.pattern == null && other.getPattern() != null) {
            return false;
        } else if (other.getPattern() == null && this.pattern != null) {
            return false;
        } else if (other.getPattern() == null && this.pattern == null) {
            return true;
        } else if (this.pattern == null) {
            return false;
        } else if (other.getPattern().length != this.pattern.length) {
            return false;
        } else {
            for (int i = 0; i < this.pattern.length; i++) {
                if (this.pattern[i] != other.getPattern()[i]) {
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public boolean containsPattern(byte[] scanData) {
        boolean isSame = false;
        int i = 0;

        // The walk jumps by each length byte, checks whether the byte after the jump equals
        // pattern[0], then compares the pattern starting there. Trace: for data 02 01 06 05 FF…,
        // i=0 jumps to 2, scanData[3]=05 is checked against pattern[0], and ++i makes i=3, so the
        // candidate is scanData[3..3+pattern.length).
        while (i < scanData.length) {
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
                for (int u = 0; u < candidate.length; u++) {
                    // Positions in [maskOffset, maskOffset+maskLength) are skipped; for example,
                    // offset 2 and length 2 ignore pattern bytes 2 and 3.
                    if (u >= this.maskOffset && u < this.maskOffset + this.maskLength) {
                        // skip if we should mask
                    } else {
                        if (candidate[u] != this.pattern[u]) {
                            contains = false;
                            break;
                        }
                    }
                }
                if (contains) {
                    return true;
                }

                i += scanData[i] & 0xFF;
            }

            ++i;
        }

        return false;
    }

    @Override
    public byte[] getPattern() {
        return this.pattern;
    }

    /**
     * Unlike matches, equals also requires the same mask offset and length.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ManufacturerFilter)) {
            return false;
        }

        ManufacturerFilter f = (ManufacturerFilter)obj;
        return
                Arrays.equals(f.pattern, this.pattern)
                        &&
                        f.maskLength == this.maskLength
                        &&
                        f.maskOffset == this.maskOffset;
    }
}
