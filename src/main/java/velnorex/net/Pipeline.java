package velnorex.net;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;

/**
 * Builds the pipeline of every connection accepted by the server
 */
public class Pipeline implements ChannelPipelineFactory {
    /** Group of the server's open channels*/
    private final ChannelGroup channelGroup;

    public Pipeline(ChannelGroup channelGroup) {
        this.channelGroup = channelGroup;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        return Channels.pipeline(new FrameHandler(channelGroup));
    }
}
