/*
 * Builds a "version;edition" description of Windows through JNA calls into kernel32, and returns
 * an empty string on other platforms. VerifyVersionInfoW first tests for 6.3 or later, using a
 * condition mask built by two chained VerSetConditionMask calls. When that test fails, a structure
 * filled by GetVersionExW supplies the major and minor numbers that select the name. The edition
 * comes from GetProductInfo through getVistaEdition for major 6 and up, and from suite mask and
 * product type for older systems. Each structure is written to native memory before a call and
 * read back afterwards.
 */
package com.velralio.gamelan.core.usagelog.sender.data.impl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

public class OSInfo {

  /**
   * JNA lays out native memory in this order, so it must match the C structure or every later
   * field is read at the wrong offset.
   */
  @Structure.FieldOrder({ "dwOSVersionInfoSize", "dwMajorVersion", "dwMinorVersion", "dwBuildNumber", "dwPlatformId", "szCSDVersion", "wServicePackMajor", "wServicePackMinor", "wSuiteMask", "wProductType", "wReserved" })
  public static class OSVERSIONINFOEX extends Structure {
    public int dwOSVersionInfoSize;
    public int dwMajorVersion;
    public int dwMinorVersion;
    public int dwBuildNumber;
    public int dwPlatformId;
    // Fixed 128-element buffer, because the W variants fill it with UTF-16 characters.
    public char[] szCSDVersion = new char[128];
    public short wServicePackMajor;
    public short wServicePackMinor;
    public short wSuiteMask;
    public byte wProductType;
    public byte wReserved;

    // The native API reads this size field to tell which structure variant it was given, so it is
    // set before any call.
    public OSVERSIONINFOEX() {
      this.dwOSVersionInfoSize = this.size();
    }
  }

  public interface Kernel32 extends Library {
    /**
     * Loaded when the interface is first used; getVersionString touches it only behind
     * Platform.isWindows().
     */
    Kernel32 INSTANCE = Native.loadLibrary("kernel32", Kernel32.class);

    boolean GetVersionExW(Pointer lpOSVersionInfo);

    boolean GetProductInfo(int dwOSMajorVersion, int dwOSMinorVersion, int dwSpMajorVersion,
        int dwSpMinorVersion, IntByReference pProductType);

    long VerSetConditionMask(long dwlConditionMask, int dwTypeBitMask, byte dwConditionMask);

    boolean VerifyVersionInfoW(Pointer lpVersionInfo, int dwTypeMask, long dwlConditionMask);

  }

  /**
   * Named constants for the suite-mask and product-type fields, used only in the pre-Vista edition
   * branch.
   */
  private static final int VER_SUITE_EMBEDDEDNT = 0x00000040;
  private static final int VER_SUITE_PERSONAL = 0x00000200;
  private static final int VER_NT_WORKSTATION = 1;

  private static final int PRODUCT_ULTIMATE = 0x00000001;
  private static final int PRODUCT_ULTIMATE_N = 0x0000001C;
  private static final int PRODUCT_HOME_PREMIUM = 0x00000003;
  private static final int PRODUCT_HOME_PREMIUM_N = 0x0000001A;
  private static final int PRODUCT_HOME_BASIC = 0x00000002;
  private static final int PRODUCT_HOME_BASIC_N = 0x00000005;
  private static final int PRODUCT_ENTERPRISE = 0x00000004;
  private static final int PRODUCT_ENTERPRISE_N = 0x0000001B;
  private static final int PRODUCT_BUSINESS = 0x00000006;
  private static final int PRODUCT_BUSINESS_N = 0x00000010;
  private static final int PRODUCT_STARTER = 0x0000000B;
  private static final int PRODUCT_STARTER_N = 0x0000002F;
  private static final int PRODUCT_PROFESSIONAL = 0x00000030;
  private static final int PRODUCT_PROFESSIONAL_N = 0x00000031;
  private static final int PRODUCT_CORE = 0x00000065;

  /**
   * Type bits and comparison code that VerSetConditionMask and VerifyVersionInfoW take.
   */
  private static final int VER_MINORVERSION = 1;
  private static final int VER_MAJORVERSION = 2;

  private static final byte VER_GREATER_EQUAL = 3;

  public OSInfo() {}

  public String getVersionString() {
    String version = ""; //$NON-NLS-1$
    String edition = ""; //$NON-NLS-1$
    if (Platform.isWindows()) {
      int majorVersionTemp = 6; // "Vista 6.0"
      int minorVersionTemp = 3; // "Windows 8.1 6.3" 

      OSVERSIONINFOEX minimumVersion = new OSVERSIONINFOEX();
      minimumVersion.dwMajorVersion = majorVersionTemp;
      minimumVersion.dwMinorVersion = minorVersionTemp;
      // 2 | 1 = 3, so VerifyVersionInfoW compares both the major and minor fields.
      int dwTypeBitMask = VER_MAJORVERSION | VER_MINORVERSION;
      byte dwConditionMask = VER_GREATER_EQUAL;
      // Copies the Java fields into native memory so the pointer passed below holds 6 and 3.
      minimumVersion.write();
      // Starts from an empty mask and attaches greater-or-equal to major, then to minor, giving
      // the combined mask.
      long dwlConditionMask1 = Kernel32.INSTANCE.VerSetConditionMask(0, VER_MAJORVERSION,
          dwConditionMask);
      long dwlConditionMask = Kernel32.INSTANCE.VerSetConditionMask(dwlConditionMask1,
          VER_MINORVERSION, dwConditionMask);
      // true when the OS is 6.3 or later
      boolean atLeast81 = Kernel32.INSTANCE.VerifyVersionInfoW(minimumVersion.getPointer(), dwTypeBitMask,
          dwlConditionMask);

      // Once set, the name switch below is skipped, but the edition still comes from the
      // GetVersionExW data.
      if (atLeast81) {
        version = "Windows 8.1"; //$NON-NLS-1$
      }

      OSVERSIONINFOEX versionInfo = new OSVERSIONINFOEX();
      versionInfo.write();
      // GetVersionEx is deprecated but still used for versions before 8.1
      boolean result = Kernel32.INSTANCE.GetVersionExW(versionInfo.getPointer());
      // Copies the native result back into the Java fields; without it the fields keep their
      // defaults.
      versionInfo.read(); // Get value from OSVERSIONINFOEX 

      // 6.1 gives "Windows 7" and 5.2 gives "Windows XP"; if GetVersionExW fails and the 8.1 test
      // failed too, version stays empty.
      if (result && !atLeast81) {
        if (versionInfo.dwMajorVersion >= 6) {
          switch (versionInfo.dwMinorVersion) {
            case 0:
              version = "Windows Vista"; //$NON-NLS-1$
              break;
            case 1:
              version = "Windows 7"; //$NON-NLS-1$                
              break;
            case 2:
              version = "Windows 8"; //$NON-NLS-1$
              break;
            default:
              version = "unknown"; //$NON-NLS-1$
              break;
          }
        } else if (versionInfo.dwMajorVersion == 5 && (versionInfo.dwMinorVersion == 2
            || versionInfo.dwMinorVersion == 1)) {
          version = "Windows XP"; //$NON-NLS-1$

        } else {
          version = "unknown"; //$NON-NLS-1$
        }
      }

      if (result) {
        if (versionInfo.dwMajorVersion >= 6) {
          IntByReference ref = new IntByReference();
          // Service-pack numbers are widened from short; on success ref holds the product type
          // code.
          if (Kernel32.INSTANCE.GetProductInfo(versionInfo.dwMajorVersion,
              versionInfo.dwMinorVersion, versionInfo.wServicePackMajor,
              versionInfo.wServicePackMinor, ref)) {
            edition = getVistaEdition(versionInfo.dwMajorVersion, versionInfo.dwMinorVersion,
                ref.getValue());
          }
        } else {
          // for XP
          if (versionInfo.wSuiteMask == VER_SUITE_PERSONAL) {
            // Reached only when the suite mask equals this value exactly, so any extra suite bit
            // falls through to the product-type test.
            edition = "Home Edition";
          } else if (versionInfo.wProductType == VER_NT_WORKSTATION) {
            edition = "Professional Edition";
          }
        }
      }
      // For example "Windows 7;Professional Edition"; either part may be empty, down to just ";".
      return version + ";" + edition;
    } else {
      // Always windows only
      return "";
    }
  }

  /**
   * N variants share a label with their base product, PRODUCT_CORE gives an empty edition and
   * unlisted codes give "unknown".
   */
  private String getVistaEdition(int major, int minor, int type) {
    String edtion;

    switch (type) {
      case PRODUCT_ULTIMATE:
      case PRODUCT_ULTIMATE_N:
        edtion = "Ultimate Edition"; //$NON-NLS-1$
        break;
      case PRODUCT_HOME_PREMIUM:
      case PRODUCT_HOME_PREMIUM_N:
        edtion = "Home Premium Edition"; //$NON-NLS-1$
        break;
      case PRODUCT_HOME_BASIC:
      case PRODUCT_HOME_BASIC_N:
        edtion = "Home Basic Edition"; //$NON-NLS-1$
        break;
      case PRODUCT_STARTER:
      case PRODUCT_STARTER_N:
        edtion = "Starter Edition"; //$NON-NLS-1$
        break;

      case PRODUCT_ENTERPRISE:
      case PRODUCT_ENTERPRISE_N:
        edtion = "Enterprise Edition"; //$NON-NLS-1$
        break;
      case PRODUCT_BUSINESS:
      case PRODUCT_BUSINESS_N:
        // Minor 1, such as 6.1, labels a business product as Professional; other minors keep
        // Business.
        if (minor == 1) {
          edtion = "Professional Edition"; //$NON-NLS-1$
        } else {
          edtion = "Business Edition"; //$NON-NLS-1$
        }
        break;
      case PRODUCT_PROFESSIONAL:
      case PRODUCT_PROFESSIONAL_N:
        edtion = "Professional Edition"; //$NON-NLS-1$
        break;
      case PRODUCT_CORE:
        edtion = ""; //$NON-NLS-1$
        break;
      default:
        edtion = "unknown"; //$NON-NLS-1$               
        break;
    }
    return edtion;
  }

}
