/*
 * Buffers serialized events as strings between the producers that call push and the upload thread
 * that calls shift. Both methods synchronize on the queue and use wait/notify, blocking when the
 * queue is empty or holds more than MAX entries. push packs small events into the last entry,
 * joined by commas, so each entry becomes a batch that DataSender wraps in brackets as a JSON
 * array.
 */
package com.misarel.gsp.android.dc;

import com.misarel.gsp.android.base.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * DataQueue处理消息队列
 */
public class DataQueue {
    /**
     * Limit counted in entries, not in bytes.
     */
    protected static final int MAX = 65535;
    protected List<String> m_queue = new ArrayList<String>();
    private Logger logger = Logger.getLogger(DataQueue.class.getName());

    // 添加数据到消息队列
    public synchronized void push(String data) {
        int length = length();
        try {
            while (length > MAX) {
                System.out.println("!!!!!!!!!生产满了!!!!!!!!!");
                wait();
            }
            notify();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalMonitorStateException e) {
            e.printStackTrace();
        }
        // Null events, and events of LIMITED_ITEM_LENGTH bytes or more, are dropped.
        if (data != null && data.getBytes().length < Config.LIMITED_ITEM_LENGTH) {
            String current = "";
            if (length > 0) {
                current = m_queue.get(length - 1);
            }
            // Merges only when the joined size stays under the limit: with a 150 KB last entry, a
            // 40 KB event is appended to it, while a 60 KB event (210 KB in total, over the 200 KB
            // limit) starts a new entry.
            if (current.getBytes().length + data.getBytes().length < Config.LIMITED_ITEM_LENGTH) {
                if (!"".equals(current)) {
                    // 合并到最后一条数据中
                    m_queue.set(length - 1, current + "," + data);
                } else {
                    m_queue.add(data);
                }
            } else {
                m_queue.add(data);
                logger.d("push length:" + length());
            }
        }
    }

    // 取出消息队列中的一个消息
    public synchronized String shift() {
        try {
            while (m_queue.size() <= 0) {
                wait();
            }
            notify();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalMonitorStateException e) {
            e.printStackTrace();
        }
        return m_queue.remove(0);
    }

    /**
     * Returns the queue's own list rather than a copy; GspDcAgent.send holds the queue's lock
     * while turning it into a string.
     */
    public List<String> clone() {
        return m_queue;
    }

    // 是否包含其他消息
    public boolean hasNext() {
        return m_queue.size() > 0;
    }

    // 队列里消息的数量
    public int length() {
        return m_queue.size();
    }
}
