/*
 * A Netty handler that answers each HTTP request with status 200 and a plain-text line holding
 * app.version, or "-" when that property is missing. The request head sets keepAlive and the
 * request's last content triggers the reply, so the flag links two calls of channelRead0 on the
 * same handler.
 */
package pt.airc.tray.webserver;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import pt.airc.tray.Application;

/**
 * Responde a cada pedido HTTP/HTTPS com 200 e um texto que identifica o AIRCtray e a sua versão.
 * O cabeçalho e o conteúdo do pedido chegam em mensagens separadas; a resposta segue no fim do pedido.
 */
public class HttpServerHandler extends SimpleChannelInboundHandler<HttpObject>
{
	/**
	 * Set from each request head and read when that request's last content arrives.
	 */
	private boolean keepAlive;

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg)
	{
		// A FullHttpRequest is both a request head and a LastHttpContent, so both branches run for
		// it, head first.
		if (msg instanceof io.netty.handler.codec.http.HttpRequest)
		{
			keepAlive = HttpUtil.isKeepAlive((io.netty.handler.codec.http.HttpRequest) msg);
		}
		if (msg instanceof LastHttpContent)
		{
			String texto = "AIRCtray " + Application.getAppProps().getProperty("app.version", "-") + "\n";
			FullHttpResponse resposta = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
					Unpooled.copiedBuffer(texto, StandardCharsets.UTF_8));
			resposta.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
			// Content-Length is the number of encoded bytes; with the "-" fallback the body is 11
			// bytes.
			resposta.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, resposta.content().readableBytes());
			if (keepAlive)
			{
				ctx.writeAndFlush(resposta);
			}
			else
			{
				// Without keep-alive, the channel is closed once the reply has been written.
				ctx.writeAndFlush(resposta).addListener(ChannelFutureListener.CLOSE);
			}
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
	{
		// Any error in the pipeline closes the connection without a reply.
		ctx.close();
	}
}
