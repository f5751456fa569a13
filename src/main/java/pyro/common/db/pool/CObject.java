package pyro.common.db.pool;

import java.util.Date;

/**
 * One ObjectCache entry: the cached value and the time it was stamped.
 */
public class CObject {
	private Object object;
	private Date date;
	
	public CObject(Object object, Date date) {
		this.object = object;
		this.date = date;
	}
	
	public Object getObject() {
		return object;
	}
	
	public Date getDate() {
		return date;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}
}
