// Stand-in for the host game's net.minecraft.class_2535 (ClientConnection): a netty handler that keeps the packets it
// reads and the listener it was connected with; no protocol handling.
package net.minecraft;

public class class_2535 extends io.netty.channel.SimpleChannelInboundHandler<class_2596<?>> {
    private final class_2598 side;
    private io.netty.channel.Channel channel;
    /** The login listener handed to connect(), and the packets read from the channel, in order. */
    public Object listener;
    public final java.util.List<class_2596<?>> received = new java.util.concurrent.CopyOnWriteArrayList<>();

    public class_2535(class_2598 side) { this.side = side; }

    /** addHandlers(pipeline, side): the stand-in's pipeline needs no codec handlers. */
    public static void method_52911(io.netty.channel.ChannelPipeline pipeline, class_2598 side) {}

    /** connect(address, port, loginListener) */
    public void method_52902(String address, int port, class_635 loginListener) { this.listener = loginListener; }

    /** isOpen() */
    public boolean method_10758() { return channel != null && channel.isOpen(); }

    @Override
    public void channelActive(io.netty.channel.ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        this.channel = ctx.channel();
    }

    @Override
    protected void channelRead0(io.netty.channel.ChannelHandlerContext ctx, class_2596<?> packet) { received.add(packet); }
}
