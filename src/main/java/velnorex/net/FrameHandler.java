package velnorex.net;

import velnorex.log.logger;
import velnorex.msg.Data;
import velnorex.msg.Frame;
import velnorex.msg.Message;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.util.CharsetUtil;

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
        String hex = ChannelBuffers.hexDump(buf);
        Frame fr = new Frame(hex, buf);
        if (fr.getframeType() == null) {
            // Without the 7878 header the message is a plain-text sensor record
            new Data().saveMsg(buf.toString(CharsetUtil.UTF_8));
            return;
        }
        if ("12".equals(fr.getframeType())) {
            // One message may carry several location frames; each one gets its own buffer,
            // because Frame.getCRC reads the whole backing array
            for (int i = 0; i < fr.cuentaFrames(); i++) {
                String parte = hex.substring(i * 72, (i + 1) * 72);
                atiende(ctx, e, new Frame(parte, ChannelBuffers.wrappedBuffer(Message.hexStringToByteArray(parte))));
            }
        } else {
            atiende(ctx, e, fr);
        }
    }

    /**
     * Stores and answers a frame of the protocol when its length and CRC are right
     */
    private void atiende(ChannelHandlerContext ctx, MessageEvent e, Frame fr) throws SQLException {
        if (!fr.verifyLength() || !fr.verifyCRC()) {
            return;
        }
        switch (fr.getframeType()) {
            case "01":  ctx.setAttachment(fr.getImei(fr)); // Start Package
                        responde(e, fr);
                        break;
            case "13":  fr.checkEngine(fr, ctx); // Heartbeat
                        responde(e, fr);
                        break;
            case "12":  fr.guardaPosicion(fr, ctx); // Location package
                        break;
            case "16":  fr.guardaAlerta(fr, ctx); // Alert Package
                        responde(e, fr);
                        break;
            case "15":  log.info("Respuesta al comando: " + fr.getFrame()); // Package Command
                        break;
        }
        // After every valid frame the pending command, if any, is sent
        Message orden = new Message("80");
        if (orden.checkOrdenes(ctx)) {
            envia(e, orden);
        }
    }

    /**
     * Answers the frame with the message of its type and serial
     */
    private void responde(MessageEvent e, Frame fr) {
        Message respuesta = new Message(fr.getframeType());
        respuesta.setSerial(fr.getSerial());
        envia(e, respuesta);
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
