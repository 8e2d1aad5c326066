package cn.dralador.celiumcore;

/** Android VpnService.protect(fd) adapter. */
public interface SocketProtector {
    /**
     * The return value reports success, as VpnService.protect does; fd is the raw descriptor
     * widened to long.
     */
    boolean protect(long fd);
}
