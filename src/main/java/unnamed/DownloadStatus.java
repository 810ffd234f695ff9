package unnamed;

/** One DownloadManager row as the update screen reads it; a null field is a missing column. */
public final class DownloadStatus {

    public final Integer status;
    public final Integer reason;
    public final Long bytesSoFar;
    public final Long totalSize;
    public final String localUri;

    public DownloadStatus(Integer status, Integer reason, Long bytesSoFar, Long totalSize, String localUri) {
        this.status = status;
        this.reason = reason;
        this.bytesSoFar = bytesSoFar;
        this.totalSize = totalSize;
        this.localUri = localUri;
    }
}
