/*
 * Defines two protobuf enums that convert between wire numbers and constants and tie each constant
 * to a descriptor. Both draw on one file descriptor built once in the static initializer, each
 * taking its enum type by position (0 and 1). Unknown numbers give null from forNumber; within
 * these methods UNRECOGNIZED comes only from valueOf with index -1, and asking it for a number or
 * descriptor throws.
 */
package com.dranero.tyson.syb;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.Internal;
import com.google.protobuf.Descriptors;

public final class Enums {
  private Enums() {}
  /**
   * No extensions are declared, so registering adds nothing to the registry.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  /**
   * Casts down and delegates, so both overloads have the same (empty) effect.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
      // Runs once at class load, before any getDescriptor call can read the field.
      descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(new String[]{""}, new Descriptors.FileDescriptor[0]);
  }
  public enum PlaybackOrder
      implements Internal.EnumLite {

    PLAYBACK_ORDER_AUTO(0),

    PLAYBACK_ORDER_LINEAR(1),

    PLAYBACK_ORDER_SHUFFLE(2),

    UNRECOGNIZED(-1),
    ;

    /**
     * Compile-time constants, usable as switch case labels where getNumber() is not.
     */
    public static final int PLAYBACK_ORDER_AUTO_VALUE = 0;

    public static final int PLAYBACK_ORDER_LINEAR_VALUE = 1;

    public static final int PLAYBACK_ORDER_SHUFFLE_VALUE = 2;


    /**
     * Throws for UNRECOGNIZED instead of returning -1, so check for it before writing a number
     * out.
     */
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    @Deprecated
    public static PlaybackOrder valueOf(int value) {
      return forNumber(value);
    }

     /**
      * Unknown numbers give null, not UNRECOGNIZED: forNumber(3) and forNumber(-1) both return
      * null.
      */
     public static PlaybackOrder forNumber(int value) {
      switch (value) {
        case 0: return PLAYBACK_ORDER_AUTO;
        case 1: return PLAYBACK_ORDER_LINEAR;
        case 2: return PLAYBACK_ORDER_SHUFFLE;
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<PlaybackOrder>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Number lookup delegate; it shares forNumber's null result for unknown numbers.
     */
    private static final Internal.EnumLiteMap<
        PlaybackOrder> internalValueMap =
          new Internal.EnumLiteMap<PlaybackOrder>() {
            public PlaybackOrder findValueByNumber(int number) {
              return PlaybackOrder.forNumber(number);
            }
          };

    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      if (this == UNRECOGNIZED) {
        throw new IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      // Indexes the descriptor's values by ordinal, so declaration order must match the
      // descriptor's value order; UNRECOGNIZED (ordinal 3) is excluded by the check above.
      return getDescriptor().getValues().get(ordinal());
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      return Enums.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once because values() returns a new array on each call.
     */
    private static final PlaybackOrder[] VALUES = values();

    public static PlaybackOrder valueOf(
        Descriptors.EnumValueDescriptor desc) {
      // Compares by reference, so a descriptor of any other enum type is rejected.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // The descriptor index maps to ordinal: index 2 gives PLAYBACK_ORDER_SHUFFLE.
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private PlaybackOrder(int value) {
      this.value = value;
    }
  }

  /**
   * Same pattern as PlaybackOrder, with descriptor position 1 and numbers 0 for unknown, 1
   * schedule, 2 playlist.
   */
  public enum PlaybackSourceType
      implements Internal.EnumLite {

    PLAYBACK_SOURCE_TYPE_UNKNOWN(0),

    PLAYBACK_SOURCE_TYPE_SCHEDULE(1),

    PLAYBACK_SOURCE_TYPE_PLAYLIST(2),

    UNRECOGNIZED(-1),
    ;

    public static final int PLAYBACK_SOURCE_TYPE_UNKNOWN_VALUE = 0;

    public static final int PLAYBACK_SOURCE_TYPE_SCHEDULE_VALUE = 1;

    public static final int PLAYBACK_SOURCE_TYPE_PLAYLIST_VALUE = 2;


    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    @Deprecated
    public static PlaybackSourceType valueOf(int value) {
      return forNumber(value);
    }

     /**
      * forNumber(5) returns null; only 0, 1 and 2 map to constants.
      */
     public static PlaybackSourceType forNumber(int value) {
      switch (value) {
        case 0: return PLAYBACK_SOURCE_TYPE_UNKNOWN;
        case 1: return PLAYBACK_SOURCE_TYPE_SCHEDULE;
        case 2: return PLAYBACK_SOURCE_TYPE_PLAYLIST;
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<PlaybackSourceType>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final Internal.EnumLiteMap<
        PlaybackSourceType> internalValueMap =
          new Internal.EnumLiteMap<PlaybackSourceType>() {
            public PlaybackSourceType findValueByNumber(int number) {
              return PlaybackSourceType.forNumber(number);
            }
          };

    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      if (this == UNRECOGNIZED) {
        throw new IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      return getDescriptor().getValues().get(ordinal());
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      return Enums.getDescriptor().getEnumTypes().get(1);
    }

    private static final PlaybackSourceType[] VALUES = values();

    public static PlaybackSourceType valueOf(
        Descriptors.EnumValueDescriptor desc) {
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // Index -1 gives UNRECOGNIZED; index 1 gives PLAYBACK_SOURCE_TYPE_SCHEDULE.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private PlaybackSourceType(int value) {
      this.value = value;
    }
  }
}
