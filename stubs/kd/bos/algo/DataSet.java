package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * 平台替身：查询结果数据集，查询时已读入全部行，既可 for-each 遍历，也可直接 hasNext()/next()。
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    /**
     * Empty here, while the platform DataSet frees query resources.
     */
    @Override
    public void close() {
    }
}
