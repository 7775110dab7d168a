package velnorex.net;

import velnorex.log.logger;
import velnorex.msg.Frame;
import velnorex.msg.Message;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;

/**
 * Handler of one GPS connection: checks every frame received,
 * answers it and sends the pending commands
 */
public class FrameHandler extends SimpleChannelUpstreamHandler {
    /** Group of the server's open channels*/
    private final ChannelGroup channelGroup;
    /** Instance of the Log object*/
    private logger logObject;
    /** Instance of the Log4j object*/
    private Logger log;

    public FrameHandler(ChannelGroup channelGroup) throws IOException {
        this.channelGroup = channelGroup;
        this.logObject = new logger();
        this.log = logObject.getLog();
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
        channelGroup.add(e.getChannel());
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        ChannelBuffer buf = (ChannelBuffer) e.getMessage();
        Frame fr = new Frame(ChannelBuffers.hexDump(buf), buf);
        if (fr.getframeType() == null || !fr.verifyLength() || !fr.verifyCRC()) {
            return;
        }
        switch (fr.getframeType()) {
            case "01":  ctx.setAttachment(fr.getImei(fr)); // Start Package
                        envia(e, new Message("01"));
                        break;
        }
        // After every valid frame the pending command, if any, is sent
        Message orden = new Message("80");
        if (orden.checkOrdenes(ctx)) {
            envia(e, orden);
        }
    }

    /**
     * Writes the message back to the GPS tracker
     */
    private void envia(MessageEvent e, Message mensaje) {
        e.getChannel().write(ChannelBuffers.wrappedBuffer(mensaje.getMessage()));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        log.error("Msg: " + e.getCause(), e.getCause());
    }
}
