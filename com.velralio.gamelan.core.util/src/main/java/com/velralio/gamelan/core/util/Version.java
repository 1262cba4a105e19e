/*
 * Parses a version string with one anchored regex into three ints and a non-null qualifier, and
 * builds equality, hashing, ordering and rule matching on those four fields. Only the constructor
 * validates input, so equals, hashCode and compareTo need no null checks. contains relies on
 * compareTo, so changing the order also changes which candidates each rule accepts.
 */
package com.velralio.gamelan.core.util;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * バージョン（major.minor.micro[.qualifier]）を表すクラス.
 * <p>
 * feature.xml、Setup.ini、version.txt、OSGiバンドルのバージョン文字列を扱います。
 * minor と micro は省略でき、省略時は 0 になります。qualifier は英数字、「_」、「-」からなります。
 */
public class Version implements Comparable<Version> {

    /**
     * Nested optional groups allow one to four parts, and the fourth part takes letters, digits,
     * underscore and hyphen but no dot. Keep both patterns above emptyVersion, because static
     * fields initialize in order and that constructor call uses them.
     */
    private static final Pattern FORMAT = Pattern.compile("(\\d+)(?:\\.(\\d+)(?:\\.(\\d+)(?:\\.([\\w-]+))?)?)?");

    private static final Pattern DIGITS = Pattern.compile("\\d+");

    /** 空のバージョン（0.0.0）. */
    public static final Version emptyVersion = new Version(null);

    private final int major;

    private final int minor;

    private final int micro;

    private final String qualifier;

    /**
     * バージョン文字列からバージョンを生成します.
     *
     * @param version バージョン文字列。null または空文字の場合は空のバージョン（0.0.0）
     * @throws IllegalArgumentException バージョン文字列の形式が不正な場合
     */
    public Version(String version) {
        // Null or blank input becomes "0", which parses to 0.0.0 with an empty qualifier.
        String text = (version == null) ? "" : version.trim();
        if (text.isEmpty()) {
            text = "0";
        }
        Matcher matcher = FORMAT.matcher(text);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid version: " + version);
        }
        // 桁あふれは NumberFormatException（IllegalArgumentException のサブクラス）になる
        this.major = Integer.parseInt(matcher.group(1));
        // Absent groups become 0, so "1.2" equals "1.2.0" and hashes the same; leading zeros
        // vanish, so "01" gives 1.
        this.minor = parse(matcher.group(2));
        this.micro = parse(matcher.group(3));
        this.qualifier = (matcher.group(4) == null) ? "" : matcher.group(4);
    }

    private static int parse(String number) {
        return (number == null) ? 0 : Integer.parseInt(number);
    }

    /**
     * 正規化したバージョン文字列を返します. {@code new Version(...)} で読み戻すと元と等しくなります。
     *
     * @return major.minor.micro、qualifier があれば major.minor.micro.qualifier
     */
    public String getFormattedVersion() {
        String formatted = major + "." + minor + "." + micro;
        return qualifier.isEmpty() ? formatted : formatted + "." + qualifier;
    }

    /**
     * 要求バージョン（このインスタンス）に対して、候補のバージョンが一致規則を満たすか判定します.
     *
     * @param candidate 候補のバージョン
     * @param rule 一致規則（perfect、equivalent、compatible、greaterorequal。それ以外は greaterorequal として扱う）
     * @return 規則を満たす場合 true
     */
    public boolean contains(Version candidate, String rule) {
        if (candidate == null) {
            return false;
        }
        if ("perfect".equalsIgnoreCase(rule)) {
            return equals(candidate);
        }
        // Every rule but perfect rejects a candidate below the required version: for 1.2.3,
        // candidate 1.2.2 fails even under equivalent.
        if (candidate.compareTo(this) < 0) {
            return false;
        }
        if ("equivalent".equalsIgnoreCase(rule)) {
            return candidate.major == major && candidate.minor == minor;
        }
        if ("compatible".equalsIgnoreCase(rule)) {
            return candidate.major == major;
        }
        // Unknown and null rules end here and accept any candidate not below the required version.
        return true;
    }

    /**
     * バージョンを比較します. qualifier はどちらも数字だけなら数値として、それ以外は文字列として比較します。
     * qualifier の無いバージョンは、有るバージョンより小さくなります。
     */
    @Override
    public int compareTo(Version other) {
        int result = Integer.compare(major, other.major);
        if (result == 0) {
            result = Integer.compare(minor, other.minor);
        }
        if (result == 0) {
            result = Integer.compare(micro, other.micro);
        }
        // Digit-only qualifiers compare by value without parsing. Leading zeros are stripped but
        // one digit is kept, then the longer string is larger and equal lengths compare by
        // characters, so "9" precedes "10" and no value can overflow.
        if (result == 0 && DIGITS.matcher(qualifier).matches() && DIGITS.matcher(other.qualifier).matches()) {
            String left = qualifier.replaceFirst("^0+(?=.)", "");
            String right = other.qualifier.replaceFirst("^0+(?=.)", "");
            result = Integer.compare(left.length(), right.length());
            if (result == 0) {
                result = left.compareTo(right);
            }
        }
        // A tie still falls through to string comparison, so "09" and "9" differ and 0 comes back
        // only when equals holds; otherwise "" sorts first and "10" sorts before "alpha".
        return (result == 0) ? qualifier.compareTo(other.qualifier) : result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Version)) {
            return false;
        }
        Version other = (Version) obj;
        return major == other.major && minor == other.minor && micro == other.micro
            && qualifier.equals(other.qualifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, micro, qualifier);
    }

    /**
     * {@link #getFormattedVersion()} と同じ文字列を返します.
     */
    @Override
    public String toString() {
        return getFormattedVersion();
    }
}
