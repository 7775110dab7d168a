package velnorex;

import velnorex.net.Pipeline;

import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 *
 * GPS Server Main class for the concox gps compatible protocol.
 */
public class VelnoRex {
    
    /** Java Netty Server */
    public static final ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
            Executors.newCachedThreadPool(),
            Executors.newCachedThreadPool()));
    /** General className logger */
    private static final Logger logger =  Logger.getLogger(VelnoRex.class.getName());  
        
    /**
     * Returns right after binding. Netty's boss and worker pools use non-daemon threads, so they
     * keep the process running after main ends.
     */
    public static void main(String[] args) throws SQLException {
        
        int port = 9503;
        
        //Arrange of IO operations
        ChannelGroup channelGroup = new DefaultChannelGroup(VelnoRex.class.getName());
        
        // Set up the event pipeline factory.
        bootstrap.setOption("keepAlive", true);
        // Every accepted connection builds its handlers from Pipeline, which gets the same group
        // as the listening channel.
        bootstrap.setPipelineFactory(new Pipeline(channelGroup));
        
        // Bind and start to accept incoming connections.
        Channel channel = bootstrap.bind(new InetSocketAddress(port));
        // With the listener in the group, closing the group also stops accepting connections.
        channelGroup.add(channel);
        logger.log(Level.INFO, "Server bindend on port: {0}", port);
        
	}   
}
