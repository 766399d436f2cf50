/*
 * Opens a frame with a 3D pie chart of summed netsold per vendor from the shop's currentview.
 * createDataset folds each vendor's per-currency rows into one slice and createPieChart labels
 * each slice with its name, value and share.
 */
package velvozo;

import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.ui.ApplicationFrame;

/**
 * A pie chart showing totals for each vendor.
 */
public class VendorPieChart extends ApplicationFrame {
    Bakery myshop;

    public VendorPieChart(String title, Bakery shop){
        super(title);
        myshop = shop;
	DefaultPieDataset dataset = createDataset();
	JFreeChart chart = createPieChart(dataset);
	ChartPanel chartPanel = new ChartPanel(chart);
	chartPanel.setPreferredSize(new Dimension(500, 270));
	setContentPane(chartPanel);
    }
    
    @Override
    public void windowClosing(WindowEvent evt){
    }
    
     private DefaultPieDataset createDataset() {
        DefaultPieDataset dataset = new DefaultPieDataset();
        try {
            Connection conn = myshop.getConn();
	    Statement stat = conn.createStatement();
	    // Grouping by currency too returns one row per vendor and currency, so the loop merges
	    // them: 10 in USD plus 5 in GBP gives a slice of 15.
	    ResultSet rs = stat.executeQuery("select  sum(netsold),  vendor, currency from currentview " +
                            " group by currency, vendor");
           while (rs.next()) {
               // The slice value is the summed netsold column, added up over the vendor's
               // currencies.
               float royalty = rs.getFloat(1);
               String vend = rs.getString(2);
               if (dataset.getIndex(vend) >= 0)
                   royalty += dataset.getValue(vend).floatValue();
               dataset.setValue(vend, royalty);
           }
           stat.close();
	} catch (SQLException ex) {
	    // On failure the slices read so far are still charted.
	    Logger.getLogger(VendorPieChart.class.getName()).log(Level.SEVERE, null, ex);
	}
	return dataset;
    }

    private JFreeChart createPieChart(DefaultPieDataset pieDataset){
	JFreeChart chart = ChartFactory.createPieChart3D (
            "Vendor royalty contribution", // Title
            pieDataset,
            true, // legend?
            true, // tooltips?
            true  // URLs?
	);
	PiePlot3D p = (PiePlot3D)chart.getPlot();
	// {0} is the vendor, {1} the value and {2} its percentage of the whole.
	p.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} = ${1} ({2})",
         NumberFormat.getNumberInstance(),
         NumberFormat.getPercentInstance())
        );
        // Draws the slices half transparent.
        p.setForegroundAlpha(0.5f);

	return chart;
    }
}
