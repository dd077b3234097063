/*
 * Builds each websocket connection's pipeline in order: optional TLS, HTTP codec, request
 * aggregation, compression negotiation, the websocket protocol handshake, and finally the frame
 * handler. A null SslContext gives plain ws. The order matters, because each handler consumes what
 * the one before it produces.
 */
package pt.airc.tray.websockets;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;
import io.netty.handler.ssl.SslContext;

public class WebSocketServerInitializer extends ChannelInitializer<SocketChannel> {

  private static final String WEBSOCKET_PATH = "/";

  private final SslContext sslContext;

  public WebSocketServerInitializer(SslContext sslContext) {
    this.sslContext = sslContext;
  }

  @Override
  public void initChannel(SocketChannel ch) throws Exception {
    // cp is the same pipeline as ch.pipeline(), so the TLS handler added below still lands before
    // the codec.
    ChannelPipeline cp = ch.pipeline();
    
    if (sslContext != null) {
      ch.pipeline().addLast(sslContext.newHandler(ch.alloc()));
    }

    cp.addLast(new HttpServerCodec());
    // Merges an HTTP request into one full message of at most 65536 bytes, which the handshake
    // handler after it expects.
    cp.addLast(new HttpObjectAggregator(65536));
    cp.addLast(new WebSocketServerCompressionHandler());
    // Accepts upgrades only on path "/", with no subprotocols; allowing extensions lets the
    // compression negotiated by the previous handler take effect.
    cp.addLast(new WebSocketServerProtocolHandler(WEBSOCKET_PATH, null, true));
    cp.addLast(new WebSocketFrameHandler());
  }
}
