package gmin.app.reservations.hr.free.timeline;
public class ActTimeLine extends android.app.Activity {}
