/*
 * Public entry point for the three message senders, whose send methods are protected rather than
 * public. Each call delegates unchanged, and the senders log failures instead of throwing, so
 * callers get no error signal.
 */
package com.syviren.crw.send;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendCmdProxy{

    @Autowired
    SendCmd0052 sendCmd0052;

    @Autowired
    SendCmd0061 sendCmd0061;

    @Autowired
    SendCmd00B3 sendCmd00B3;

    public void send0052(String addr, Integer eventType, String data){
        sendCmd0052.send(addr,eventType,data);
    }

    public void send0061(String source, String head,String cmd,String dev,String result,String data,String packet,
                        Long stime,Long rtime,Long ptime,Integer opTimes){
        sendCmd0061.send(source,head,cmd,dev,result,data,packet,stime,rtime,ptime,opTimes);
    }

    public void send00B3(String addr, String data, String tag){
        sendCmd00B3.send(addr,data,tag);
    }
}
