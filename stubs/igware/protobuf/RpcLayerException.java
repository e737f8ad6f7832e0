// Stand-in for the SDK's RPC-layer failure (unchecked, unrelated to the AcerCloud exceptions).
package igware.protobuf;

public class RpcLayerException extends RuntimeException {

    public RpcLayerException(String message) {
        super(message);
    }
}
