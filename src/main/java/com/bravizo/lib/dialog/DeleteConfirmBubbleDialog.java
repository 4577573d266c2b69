/*
 * Shows a bubble-shaped popup around an inflated delete-confirmation layout, with a 12 dp pointer
 * on each side and a bubble padding of 5. Releasing a touch on the bubble above the confirm button
 * dismisses it. Clicking the confirm button runs the listener set through
 * setOnConfirmClickListener and then dismisses. setDeleteSize writes into the size label that the
 * constructor looks up once.
 */
package com.bravizo.lib.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bravizo.doc88lib.diyview.bubble.BubbleDialog;
import com.bravizo.doc88lib.diyview.bubble.BubbleLayout;
import com.bravizo.doc88lib.util.DensityUtil;
import com.bravizo.lib.R;

public class DeleteConfirmBubbleDialog extends BubbleDialog implements View.OnClickListener{
    private Context context;

    private BubbleLayout bubbleLayout;

    TextView deleteSizeText;
    private View.OnClickListener confirmClickListener;

    public DeleteConfirmBubbleDialog(Context context) {
        super(context);
        this.context = context;
        calBar( true );
        setTransParentBackground();
        bubbleLayout = new BubbleLayout( context );
        bubbleLayout.addView( LayoutInflater.from( context ).inflate( R.layout.dialog_confir_delete_bubble, null  ) );
        bubbleLayout.setLookLength( DensityUtil.dip2px( context, 12.0F ) );
        bubbleLayout.setLookWidth( DensityUtil.dip2px( context, 12.0F ) );
        bubbleLayout.setmBubblePadding(5);
        addContentView( bubbleLayout );

        // a tap released above the confirm button closes the bubble
        bubbleLayout.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getTop gives the button's top edge inside its own parent, while the event Y is
                // relative to the bubble layout; a release at Y 10 with a top of 40 dismisses, a
                // release at Y 50 does not.
                int height = bubbleLayout.findViewById( R.id.daokehd_docs_delete_confir ).getTop();
                int i = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if ( i < height ) {
                        dismiss();
                    }
                }
                // Returning true for every action, ACTION_DOWN included, is what keeps the later
                // ACTION_UP coming to this listener.
                return true;
            }
        });

        bubbleLayout.findViewById( R.id.daokehd_docs_delete_confir ).setOnClickListener(this);

        deleteSizeText = bubbleLayout.findViewById( R.id.daokehd_docs_delete_confir_size_txt );
    }


    public void setOnConfirmClickListener( View.OnClickListener listener ){
        this.confirmClickListener = listener;
    }

    public void setDeleteSize( String text ){
        deleteSizeText.setText( text );
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if( id == R.id.daokehd_docs_delete_confir ){
            if( confirmClickListener != null ){
                // The listener receives null rather than the clicked view, so it must not rely on
                // its argument.
                confirmClickListener.onClick( null );
            }
            dismiss();
        }
    }
}
