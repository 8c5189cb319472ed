package com.dranero.tyson.syb;

import com.google.protobuf.C_2;
import com.google.protobuf.E_2;
import com.google.protobuf.X_2;
import com.google.protobuf.t_2;

public final class Enums {
  private Enums() {}
  public static void registerAllExtensions(
      E_2 registry) {
  }

  public static void registerAllExtensions(
      C_2 registry) {
    registerAllExtensions(
        (E_2) registry);
  }

  public static t_2.h_2
      getDescriptor() {
    return descriptor;
  }
  private static  t_2.h_2
      descriptor;
  static {
      descriptor = t_2.h_2.u(new String[]{""}, new t_2.h_2[0]);
  }
  public enum PlaybackOrder
      implements X_2.c_2 {

    PLAYBACK_ORDER_AUTO(0),

    PLAYBACK_ORDER_LINEAR(1),

    PLAYBACK_ORDER_SHUFFLE(2),

    UNRECOGNIZED(-1),
    ;

    public static final int PLAYBACK_ORDER_AUTO_VALUE = 0;

    public static final int PLAYBACK_ORDER_LINEAR_VALUE = 1;

    public static final int PLAYBACK_ORDER_SHUFFLE_VALUE = 2;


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

     public static PlaybackOrder forNumber(int value) {
      switch (value) {
        case 0: return PLAYBACK_ORDER_AUTO;
        case 1: return PLAYBACK_ORDER_LINEAR;
        case 2: return PLAYBACK_ORDER_SHUFFLE;
        default: return null;
      }
    }

    public static X_2.d_2<PlaybackOrder>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final X_2.d_2<
        PlaybackOrder> internalValueMap =
          new X_2.d_2<PlaybackOrder>() {
            public PlaybackOrder findValueByNumber(int number) {
              return PlaybackOrder.forNumber(number);
            }
          };

    public final t_2.f_2
        getValueDescriptor() {
      if (this == UNRECOGNIZED) {
        throw new IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      return getDescriptor().n().get(ordinal());
    }
    public final t_2.e_2
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final t_2.e_2
        getDescriptor() {
      return Enums.getDescriptor().n().get(0);
    }

    private static final PlaybackOrder[] VALUES = values();

    public static PlaybackOrder valueOf(
        t_2.f_2 desc) {
      if (desc.k() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      if (desc.j() == -1) {
        return UNRECOGNIZED;
      }
      return VALUES[desc.j()];
    }

    private final int value;

    private PlaybackOrder(int value) {
      this.value = value;
    }
  }

  public enum PlaybackSourceType
      implements X_2.c_2 {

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

     public static PlaybackSourceType forNumber(int value) {
      switch (value) {
        case 0: return PLAYBACK_SOURCE_TYPE_UNKNOWN;
        case 1: return PLAYBACK_SOURCE_TYPE_SCHEDULE;
        case 2: return PLAYBACK_SOURCE_TYPE_PLAYLIST;
        default: return null;
      }
    }

    public static X_2.d_2<PlaybackSourceType>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final X_2.d_2<
        PlaybackSourceType> internalValueMap =
          new X_2.d_2<PlaybackSourceType>() {
            public PlaybackSourceType findValueByNumber(int number) {
              return PlaybackSourceType.forNumber(number);
            }
          };

    public final t_2.f_2
        getValueDescriptor() {
      if (this == UNRECOGNIZED) {
        throw new IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      return getDescriptor().n().get(ordinal());
    }
    public final t_2.e_2
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final t_2.e_2
        getDescriptor() {
      return Enums.getDescriptor().n().get(1);
    }

    private static final PlaybackSourceType[] VALUES = values();

    public static PlaybackSourceType valueOf(
        t_2.f_2 desc) {
      if (desc.k() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      if (desc.j() == -1) {
        return UNRECOGNIZED;
      }
      return VALUES[desc.j()];
    }

    private final int value;

    private PlaybackSourceType(int value) {
      this.value = value;
    }
  }
}
